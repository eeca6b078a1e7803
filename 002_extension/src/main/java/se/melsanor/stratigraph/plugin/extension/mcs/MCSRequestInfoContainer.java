/*
 * Answers requests for setup information. For GET_EXPANDERS it takes a setup's canonical name from
 * the first constructor argument, looks up that plugin's signature, and returns the class names of
 * its expanders in a StringContainer. Any other request yields an error Result.
 */
package se.melsanor.stratigraph.plugin.extension.mcs;

import java.util.LinkedList;

import se.melsanor.stratigraph.core.PluginManager;
import se.melsanor.stratigraph.core.plugin.PluginException;
import se.melsanor.stratigraph.core.plugin.Result;
import se.melsanor.stratigraph.core.plugin.SetupSignature;
import se.melsanor.stratigraph.core.plugin.StringContainer;

/**
 * Handles requests for setup information, such as the available expanders.
 *
 */
public class MCSRequestInfoContainer implements MCSRequestContainer {

    private final MCSRequestDataType request;
    /**
     * Stays null when no arguments are given; execute treats null and an empty array alike.
     */
    private Object[] args;

    public MCSRequestInfoContainer(MCSRequestDataType request, Object ... args) {
        assert request != null;
        this.request = request;
        if (args.length > 0) {
            // Cloned so that later writes to the caller's array do not change the stored
            // arguments; the elements themselves are shared.
            this.args = args.clone();
        }
    }

    private Result createExpanderResult(String canonical) {
        // The signature must be a SetupSignature; any other signature type makes this cast throw
        // ClassCastException, which execute does not catch.
        SetupSignature signature = (SetupSignature) PluginManager.getPluginSignature(canonical);
        LinkedList<SetupSignature.ExpanderSignature> signatures = signature.getExpanders();
        String[] expanderNames = new String[signatures.size()];

        // The names keep the list's iteration order, so expanders A then B give {A, B}.
        int i = 0;
        for (SetupSignature.ExpanderSignature exp : signatures) {
            expanderNames[i++] = exp.getClassName();
        }

        return Result.success(new StringContainer(expanderNames));
    }

    @Override
    public Result execute(MCSToolboxExtension server) {
        Result result;

        switch (request) {
        case GET_EXPANDERS:
            if (args == null || args.length < 1) {
                result = Result.error(new PluginException("To few arguments to the GET_EXPANDERS request."));
            } else {
                // args[0] must be a String, or this cast throws.
                result = createExpanderResult((String) args[0]);
            }
            break;

        default:
            result = Result.error(new PluginException("Unknown request."));
        }

        return result;
    }

    @Override
    public boolean hasData() {
        // The result always contains data
        return true;
    }

}
