/*
 * Checks that PurchaseExtraM and ReceiptM survive Java serialization with each field intact. Each
 * object is written to bytes with ObjectOutputStream and read back as a new object.
 */
package jp.elbeza.biblia.billing.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializationTest {

    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(T value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the output stream flushes its buffered block data, so the byte array is complete
        // before it is read back.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (T) in.readObject();
        }
    }

    @Test
    public void purchaseExtraAndReceiptReadBackWithEveryField() throws Exception {
        PurchaseExtraM extra = new PurchaseExtraM();
        extra.elbeza_itemno = 12;
        extra.elbeza_purchasetype = "coin";
        extra.elbeza_xcno = "xc-7";
        extra.elbeza_reserveid = 99;
        // The copy is a separate object, so equal fields show they went through the bytes and
        // back.
        PurchaseExtraM extraBack = roundTrip(extra);
        assertEquals(12, extraBack.elbeza_itemno);
        assertEquals("coin", extraBack.elbeza_purchasetype);
        assertEquals("xc-7", extraBack.elbeza_xcno);
        assertEquals(99, extraBack.elbeza_reserveid);

        ReceiptM receipt = new ReceiptM();
        receipt.pay_info_no = "1";
        receipt.commodity_id = "2";
        receipt.item_id = "3";
        receipt.summary = "4";
        receipt.pay_date = "5";
        receipt.issue_date = "6";
        receipt.issue_id = "7";
        receipt.used_count = "8";
        receipt.validity_term = "9";
        receipt.validity_count = "10";
        ReceiptM r = roundTrip(receipt);
        // Joining the ten fields with spaces checks every one, and their order, in one assertion,
        // since a swapped pair changes the string.
        assertEquals("1 2 3 4 5 6 7 8 9 10", String.join(" ", r.pay_info_no, r.commodity_id, r.item_id, r.summary,
                r.pay_date, r.issue_date, r.issue_id, r.used_count, r.validity_term, r.validity_count));
    }
}
