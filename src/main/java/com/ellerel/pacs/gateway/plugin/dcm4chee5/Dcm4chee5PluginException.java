package com.ellerel.pacs.gateway.plugin.dcm4chee5;

/**
 * Error of the plugin, handed to the gateway.
 */
public class Dcm4chee5PluginException extends RuntimeException
{
    /**
     * Unchecked, so interface methods can throw it without declaring it.
     */
    public Dcm4chee5PluginException(String message)
    {
        super(message);
    }

    public Dcm4chee5PluginException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
