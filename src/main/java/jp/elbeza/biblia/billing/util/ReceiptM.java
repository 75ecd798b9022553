/*
 * Serializable record of receipt fields, all held as strings, even dates and counts, so any
 * parsing is left to callers.
 */
package jp.elbeza.biblia.billing.util;

import java.io.Serializable;

public class ReceiptM implements Serializable {
	private static final long serialVersionUID = 6364561842891276258L;
	public String	pay_info_no;
	public String	commodity_id;
	public String	item_id;
	public String	summary;
	public String	pay_date;
	public String	issue_date;
	public String	issue_id;
	public String	used_count;
	public String	validity_term;
	public String	validity_count;
}
