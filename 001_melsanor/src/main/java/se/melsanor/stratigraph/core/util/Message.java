package se.melsanor.stratigraph.core.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import se.melsanor.stratigraph.core.PreferenceManager;

/**
 *
 * Convenience class for showing live messages to users 
 * 
 * @see MessageRouter
 *
 */
public final class Message implements Iterable<String>
{
  // Each element carries an explicit, fixed ID.
  
  public enum Interaction
  {
    /**
     * The IDs are set explicitly and do not follow ordinal(), so reordering or inserting constants
     * leaves every existing ID unchanged.
     */
    CONFIRMASKSHOW(22), VERIFYASKSHOW(8), CONFIRM(4), VERIFY(2), MESSAGE(1);
    
    public final int ID;

    private Interaction(final int id){
      ID = id;
    }
  }
  
  /** 
   * Message levels detailing level of importance.
   */
  public static enum Level
  {
    /**
     * Each ID is a distinct power of two, and the IDs fall as severity falls, from ERROR 8 down to
     * DEBUG 1.
     */
    ERROR(8), WARNING(4), INFO(2), DEBUG(1);
    
    public final int ID;

    private Level(final int id){
      ID = id;
    }
  }
  
  /**
   * Appropriate replies (to Interactions).
   */
  public static enum Return
  {
    CANCEL,
    OK,
    CANCELDONTASK,
    OKDONTASK
  }
  
  /**
   * Creation timestamp
   */
  private final long timestamp;

  /*
   * title line that is shown correspondingly heavy on displays
   */
  private final String header;
  /**
   * A LinkedList keeps insertion order, so iteration and toString() yield the paragraphs in the
   * order they were added.
   */
  private final Collection<String> paragraphs = new LinkedList<>();
  /**
   * Not final, because it is assigned after construction through setThrowable(), which allows only
   * one non-null value.
   */
  private Throwable throwable;
  
  /*
   * what to do with the GUI/caller
   */
  public final Interaction interaction;
  /**
   * severity level, e.g. {@code INFO, DEBUG,...}
   */
  public final Level level;

  /* 
   *  ****************************************************************************************************************
   *  PUBLIC METHODS 
   *  ****************************************************************************************************************
   */

  /**
   * Create a message containing user information, warning, error that is also displayed to the user.
   * 
   * @param level
   * @param header title line (usually in larger font)
   * @param text of single paragraph
   */
  public Message(final Level level, final String header, final String text)
  {
    // The null here reaches String.format as a null argument array, so text is still parsed as a
    // format string and a literal '%' must be written as "%%".
    this(level, Interaction.MESSAGE, header, text, null);
  }
  
  /**
   * Create a message containing user information, warning, error,...
   * 
   * @param level
   * @param header title line that is shown correspondingly heavy on displays
   * @param text single paragraph (format string)
   * @param paragraphs format arguments for text
   * 
   * @see Formatter
   */
  public Message(final Level level, final String header, final String text, final Object... paragraphs)
  {
    this(level, Interaction.MESSAGE, header, text, paragraphs);
  }

  /**
   * Create a message containing user information, warning, error,...
   * 
   * @param level
   * @param interact what to do with GUI/caller
   * @param header title line that is shown correspondingly heavy on displays
   * @param text single paragraph (format string)
   * @param paragraphs format arguments for text
   * 
   * @see Formatter
   */
  public Message(final Level level, final Interaction interact, 
          final String header, final String text, final Object... paragraphs){
    interaction = interact;
    this.level = level;
    this.header = header;
    // A null text gives a message with no paragraphs. Any other text always goes through
    // String.format, so a malformed specifier throws IllegalFormatException from the constructor.
    if(text!=null)this.paragraphs.add(String.format(text, paragraphs));
    timestamp = System.currentTimeMillis();
  }
  /**
   * Add another paragraph to this message.
   * 
   * @param text to add (format string)
   * @param paragraphs format arguments for text
   * 
   * @see Formatter
   */
  public void addParagraph(final String text, final Object... paragraphs)
  {
    // A null text is ignored silently instead of adding an empty paragraph.
    if(text == null) return;
    this.paragraphs.add(String.format(text, paragraphs));
  }

  /**
   * Return the header text.
   * 
   * @return title line that is shown correspondingly heavy on displays ({@code String})
   */
  public String getHeader(){
    // Callers get "" for a missing header, but toString() checks the raw field and skips the
    // header and its period entirely.
    return (header==null)?"":header;
  }

  /**
   * Return the throwable of this message.
   * 
   * @return {@code Throwable}
   */
  public Throwable getThrowable(){
    return throwable;
  }

  /**
   * Return the time when this message was created.
   * 
   * @return creation time of this object ({@code Date})
   */
  public Date getTimestamp()
  {
    // A new Date is built on every call from the stored long, so changing the returned object
    // never alters this message.
    return new Date(timestamp);
  }

  /**
   * Check if a throwable has been assigned to this message.
   * 
   * @return true if there is a throwable assigned to this message, false otherwise
   */
  public boolean hasThrowable()
  {
    if(throwable == null){
      return false;
    }
    return true;
  }

  /**
   * Allows for iterating through all the paragraphs.
   * 
   * @return {@code Message} object converted to an Iterator<String>
   */
  @Override
  public Iterator<String> iterator(){
    return paragraphs.iterator();
  }

  /**
   * Set the associated throwable.
   * 
   * @param throwable object (e.g. an {@code Exception} type)
   */
  public void setThrowable(final Throwable throwable){
    // Only a non-null value blocks later calls. Setting null first leaves the slot open, so a
    // later call still succeeds.
    if(this.throwable != null){
      throw new IllegalStateException("Can not reset throwable");
    }
    this.throwable = throwable;
  }

  /**
   * Convert the message contents to a string.
   * 
   * If the verbose data setting is enabled (see {@code PreferenceManager}), stack traces will also be printed.
   * 
   * @return converted message
   */
  @Override
  public String toString()
  {
    final StringBuilder msgBuf = new StringBuilder();
    // The header gets a trailing period and each paragraph is joined with one space, e.g. "Load
    // failed" and "No file" give "Load failed. No file".
    if(header!=null){
      msgBuf.append(header);
      msgBuf.append(".");
    }
    for(final String paragraph : this){
      if(msgBuf.length() > 0)msgBuf.append(" ");
      msgBuf.append(paragraph);
    }
    // Stack traces are appended only when a throwable is set and the verbose preference is on, so
    // ordinary output stays on one line.
    if(hasThrowable() && PreferenceManager.verbose.get()){
      final StringWriter string = new StringWriter();
      final PrintWriter writer = new PrintWriter(string);
      throwable.printStackTrace(writer);
      if(throwable.getCause() != null){
        throwable.getCause().printStackTrace(writer);
      }
      msgBuf.append("\n").append(string.toString());
    }
    return msgBuf.toString();
  }
}
