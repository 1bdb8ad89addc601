/*
 * Holds an order's fields as strings: its id, total, sign, status, pay time and pay key. Nothing
 * here checks them or ties them together, such as the sign against the total. Any arithmetic on
 * the total or any comparison of times needs parsing by the caller. Underscored accessor names
 * keep the JSON keys matching the fields.
 */
package com.evaserver.mall.shop.dto;

import java.io.Serializable;

/** An order of the mall; fastjson reads and writes it through the getters and setters. */
public class SO implements Serializable
{
	private String order_id;
	private String order_total;
	private String sign;
	private String order_status;
	private String pay_time;
	private String pay_key;

	public String getOrder_id()
	{
		return order_id;
	}

	public void setOrder_id(String order_id)
	{
		this.order_id = order_id;
	}

	public String getOrder_total()
	{
		return order_total;
	}

	public void setOrder_total(String order_total)
	{
		this.order_total = order_total;
	}

	public String getSign()
	{
		return sign;
	}

	public void setSign(String sign)
	{
		this.sign = sign;
	}

	public String getOrder_status()
	{
		return order_status;
	}

	public void setOrder_status(String order_status)
	{
		this.order_status = order_status;
	}

	public String getPay_time()
	{
		return pay_time;
	}

	public void setPay_time(String pay_time)
	{
		this.pay_time = pay_time;
	}

	public String getPay_key()
	{
		return pay_key;
	}

	public void setPay_key(String pay_key)
	{
		this.pay_key = pay_key;
	}
}
