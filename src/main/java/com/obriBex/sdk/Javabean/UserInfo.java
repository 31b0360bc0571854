/*
 * Holds one process-wide order (operator, server, user, role, order id, amount and pay id) that
 * the game fills before paying. getUserinfoInstance creates it lazily and then returns the same
 * object to every caller. Each setter therefore overwrites what an earlier order left. Every field
 * starts as the empty string, so a getter returns "" until its setter runs.
 */
package com.obriBex.sdk.Javabean;

/**
 * The order that the game fills before it pays; PayManager reports it with the purchase.
 */
public final class UserInfo {
    private static UserInfo instance;
    private String optorId = "";
    private String serverId = "";
    private String userId = "";
    private String roleId = "";
    private String orderId = "";
    /**
     * The amount is kept as the text the game passed, for example "0.99", with no parsing or
     * checking here.
     */
    private String orderMoney = "";
    private String payId = "";

    public static UserInfo getUserinfoInstance() {
        if (instance == null) {
            instance = new UserInfo();
        }
        return instance;
    }

    public String getOptorId() { return optorId; }

    public void setOptorId(String optorId) { this.optorId = optorId; }

    public String getServerId() { return serverId; }

    public void setServerId(String serverId) { this.serverId = serverId; }

    public String getUserId() { return userId; }

    public void setUserId(String userId) { this.userId = userId; }

    public String getRoleId() { return roleId; }

    public void setRoleId(String roleId) { this.roleId = roleId; }

    public String getOrderId() { return orderId; }

    public void setOrderId(String orderId) { this.orderId = orderId; }

    public String getOrderMoney() { return orderMoney; }

    public void setOrderMoney(String orderMoney) { this.orderMoney = orderMoney; }

    public String getPayId() { return payId; }

    public void setPayId(String payId) { this.payId = payId; }
}
