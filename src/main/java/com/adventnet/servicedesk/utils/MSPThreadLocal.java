/*
 * Keeps one HashMap per thread, with entries keyed by short string constants for the account id,
 * the user id, request objects and similar values. A thread's first get creates an empty map, and
 * set replaces the map outright. Callers should call remove when finished, because pooled threads
 * otherwise keep stale entries.
 */
package com.adventnet.servicedesk.utils;

import java.util.HashMap;

public final  class MSPThreadLocal
{
    private static ThreadLocal threadLocal;
    public static final String ACCOUNTID="1";
    public static final String CLASS_NAME="10";
    public static final String IS_ADMIN="11";
    public static final String PARAMS_MAP="12";
    public static final String USER_ACCOUNTS="13";
    public static final String VIEW_ALL="14";
    public static final String SERVLET_REQUEST="15";
    public static final String USER_ID="16";
    public static final String SDREQUEST_WRAPPER="17";
    static
    {
        threadLocal = new ThreadLocal(){
            public HashMap initialValue()
            {
                return new HashMap();
            }
        };
    }

    public static void set(HashMap map)
    {
        threadLocal.set(map);
    }

    public static HashMap get()
    {
        return (HashMap)threadLocal.get();
    }
    
    /**
     * The ACCOUNTID entry must be a numeric String. If it is absent, Long.valueOf throws
     * NumberFormatException.
     */
    public static Long getAccountId()
    {
        return Long.valueOf((String)((HashMap)threadLocal.get()).get(ACCOUNTID));
    }

    public static void remove()
    {
        threadLocal.remove();
    }
}
