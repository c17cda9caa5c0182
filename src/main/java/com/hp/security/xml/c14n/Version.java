package com.hp.security.xml.c14n;

/**
 * Static class to provide group version information.
 */
public final class Version
{
    /** 
     * Library MAJOR ID.
     */
    private static final int                                           MAJOR
        = 0;

    /** 
     * Library MINOR ID.
     */
    private static final int                                           MINOR
        = 6;

    /** 
     * Library SUB ID.
     */
    private static final int                                             SUB
        = 1;

    /** 
     * Short version description.
     */
    private static final String                               SHORT_VERSION
        = (
           Integer.toString(MAJOR)
           + "."
           + Integer.toString(MINOR)
           + "."
           + Integer.toString(SUB)
           );

    /** 
     * Long version FQN + short version.
     */
    private static final String                                LONG_VERSION
        = (
           new Version().getClass().getName()
           + ":"
           + SHORT_VERSION
           );

    /** 
     * Constructor private.
     */
    private Version
        (
        )
    {
    }

    /** 
     * Returns the short version.
     */
    public static String getShort
        (
        )
    {   return SHORT_VERSION;
    }

    /** 
     * Returns the long version string.
     */
    public static String getLong
        (
        )
    {   return LONG_VERSION;
    }

    /** 
     * Command line invocation.
     */
    public static void main
        (  String[]                                                     args
           )
    {   System.out.print(LONG_VERSION);
    }
}
