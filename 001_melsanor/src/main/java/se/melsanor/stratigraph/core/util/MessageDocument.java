package se.melsanor.stratigraph.core.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import se.melsanor.stratigraph.core.PluginManager;
import se.melsanor.stratigraph.core.PreferenceManager;

/**
 * Styled document adapted for displaying messages.
 */
public final class MessageDocument extends DefaultStyledDocument
{
  /*
   * Singleton styles
   */
  private static final long serialVersionUID = -3847162375620609241L;
  /**
   * The styles are registered in the JVM-wide default StyleContext, so every user of that context
   * sees them. Adding a style under an existing name replaces it.
   */
  private static final StyleContext styles = StyleContext.getDefaultStyleContext();
  private static final String systemInfo;
  
  /*
   * Processing fields
   */
  private final String exStackTrace;
  private final int endMsg;
  
  /*
   * Static codeblock
   */
  static {
    // "Paragraph" is created first because "Header" and "Monospace" resolve unset attributes
    // through it. For example, Monospace inherits the 6-point space below and non-bold text.
    Style paragraph = styles.addStyle(
      "Paragraph", null);
    StyleConstants.setItalic(paragraph, false);
    StyleConstants.setBold(paragraph, false);
    StyleConstants.setFontFamily(paragraph, "SansSerif"); // Use a safe default.
    StyleConstants.setFontSize(paragraph, 12);
    StyleConstants.setSpaceBelow(paragraph, 6);
    
    Style header = styles.addStyle(
      "Header", paragraph);
    StyleConstants.setItalic(header, true);
    StyleConstants.setBold(header, true);
    StyleConstants.setFontSize(header, 16);
    StyleConstants.setSpaceBelow(header, 12);
    
    Style monospace = styles.addStyle(
      "Monospace", paragraph);
    StyleConstants.setFontFamily(monospace, "Monospaced");
    StyleConstants.setFontSize(monospace, 10);
    
    // Computed once at class initialisation, so the plugin list reflects the plugins known when
    // this class is first loaded.
    systemInfo = genSysInfo();
  }

  /**
   * Generate string of system information, shown together with error details.
   * 
   * @return general system information (e.g. architechture, plugins installed)
   */
  private static String genSysInfo()
  {
    return "\n======\n\nStratiGraph version = " + 
    PreferenceManager.version.toFullString() + "\nLoaded Plugins:\n" + PluginManager.listAllPlugins() +
    
    "\nJava name = " + System.getProperty("java.vm.name") + 
    "\nJava runtime version = " + System.getProperty("java.runtime.version") + 
    "\nJava vendor = " + System.getProperty("java.vm.vendor") + 
    "\nOS = " + System.getProperty("os.name") + 
    "\nOS version = " + System.getProperty("os.version") + 
    "\nArch = " + System.getProperty("os.arch") + 
    "\n\n======\n\nJava stack trace:\n";
  }

  /**
   * Return the defined styles.
   * 
   * @return in-use styles
   */
  public static StyleContext getStyleContext(){
    return styles;
  }
  
  /**
   * Create document object based on a message.
   * 
   * @param msg generating message
   */
  public MessageDocument(final Message msg){
    try {
      // The header and its newline are always inserted, so a message without a header starts with
      // an empty line.
      this.insertString(this.getLength(), msg.getHeader(), styles.getStyle("Header"));
      this.insertString(this.getLength(), "\n", styles.getStyle("Header"));
      for(final String paragraph : msg){
        this.insertString(this.getLength(), paragraph, styles.getStyle("Paragraph"));
        this.insertString(this.getLength(), "\n", styles.getStyle("Paragraph"));
      }
    } catch(final BadLocationException ex){
      // This code should never be run (supposedly)
    }
    // endMsg marks where the details begin. show and hide compare the document length with it to
    // tell whether the details are currently shown.
    endMsg = this.getLength();
    if(msg.hasThrowable()){
      final Throwable ex = msg.getThrowable();
      final StringWriter stWriter = new StringWriter();
      ex.printStackTrace(new PrintWriter(stWriter));
      exStackTrace = stWriter.toString();
    } else {
      exStackTrace = null;
    }
  }

  /**
   * Display the details, if any, of the message.
   */
  public void showErrorDetails(){
    try {
      // The details are inserted only while the length still equals endMsg, so repeated calls
      // never duplicate them.
      if(exStackTrace != null && this.getLength() == endMsg){
        this.insertString(endMsg, systemInfo, styles.getStyle("Monospace"));
        this.insertString(this.getLength(), exStackTrace, styles.getStyle("Monospace"));
        this.insertString(this.getLength(), "\n", styles.getStyle("Monospace"));
      }
    } catch(final BadLocationException ex){
      // This code should never be run (supposedly)
    }
  }
  
  /**
   * Hide (again) the details of the message.
   */
  public void hideErrorDetails(){
    try {
      if(exStackTrace != null && this.getLength() != endMsg){
        // The removed length must match exactly what showErrorDetails inserted: systemInfo, the
        // trace, and 1 for the trailing "\n".
        this.remove(endMsg, exStackTrace.length()+systemInfo.length()+1);
      }
    } catch(final BadLocationException ex){
      // This code should never be run (supposedly)
    }
  }
}
