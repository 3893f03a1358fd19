package com.manageengine.servicedesk.workorder.approval.util;

import com.adventnet.servicedesk.utils.DBUtil;

import java.sql.SQLException;

public class RequestMLAUtil {

    private static RequestMLAUtil instance = new RequestMLAUtil();

    public static RequestMLAUtil getInstance() {
        return instance;
    }

    /** The approver of the approval with this key (and id, when given). */
    public Long getApproverId(Long approvalId, String key) throws SQLException {
        return (Long) DBUtil.getValue("SELECT APPROVERID FROM ApprovalDetails WHERE APPROVALKEY = ? AND APPROVALID = COALESCE(?, APPROVALID)", key, approvalId);
    }
}
