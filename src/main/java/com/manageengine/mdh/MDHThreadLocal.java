package com.manageengine.mdh;

/** The current thread's helpdesk id, null until set. */
public final class MDHThreadLocal {

    private static ThreadLocal helpdeskId = new ThreadLocal();

    public static Long getHelpdesk() {
        return (Long) helpdeskId.get();
    }

    public static void setHelpdeskId(Long id) {
        helpdeskId.set(id);
    }
}
