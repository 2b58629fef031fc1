/*
 * Carries one payment record as a mutable bean whose getters and setters pass values through
 * unchanged, with no validation or defaults beyond null and 0.
 */
package com.belterix.home.data;

/**
 * 支付数据模型类
 */
public class PayData {

    private String time;
    /**
     * is_paid has no enforced range; it reads 0 until a setter runs.
     */
    private int is_paid;
    /**
     * Price, count and amount are all separate strings, so nothing here derives money from
     * unitPrice and pay_count; each is set independently.
     */
    private String unitPrice;
    private String pay_count;
    private String money;
    private int order_id;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getIs_paid() {
        return is_paid;
    }

    public void setIs_paid(int is_paid) {
        this.is_paid = is_paid;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getPay_count() {
        return pay_count;
    }

    public void setPay_count(String pay_count) {
        this.pay_count = pay_count;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public int getOrder_id() {
        return order_id;
    }

    public void setOrder_id(int order_id) {
        this.order_id = order_id;
    }
}
