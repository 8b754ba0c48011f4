// Stand-in of the platform API (kd.bos.*) for this project: a bill entity type, which names its bill-number field.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private String billNo;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
