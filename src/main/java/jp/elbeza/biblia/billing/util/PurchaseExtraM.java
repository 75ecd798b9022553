/*
 * Plain serializable record of four public purchase fields; the fixed serialVersionUID keeps
 * serialized forms compatible.
 */
package jp.elbeza.biblia.billing.util;

import java.io.Serializable;

public class PurchaseExtraM implements Serializable {
	private static final long serialVersionUID = -4094018329650737789L;
	public int		elbeza_itemno;
	public String	elbeza_purchasetype;
	public String	elbeza_xcno;
	public int		elbeza_reserveid;
}
