package com.hp.security.xml.c14n;

/** 
 * Holds a global switch for the canonicaliser's debugging messages.
 */
public final class Debug  
{
    /**
     * A process-wide flag that stays off until enable() is called.
     */
    private static boolean                                          s_debug
        = false;

    /**
     * Not instantiable; only the static methods are used.
     */
    private Debug
        ()
    {   ;
    }
    

    /** 
     * Indicates whether debugging messages/feature are enabled.
     */
    public static boolean isEnabled
        (
        )
    {   return s_debug;
    }

    /** 
     * Enables debugging messages/feature
     */
    public static void enable
        (
        )
    {   s_debug = true;
    }

    /** 
     * Disables debugging messages/feature
     */
    public static void disable
        (
        )
    {   s_debug = false;
    }
}
