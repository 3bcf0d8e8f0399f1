/*
 * Holds one accounting_m row as strings, filled by AccountingDbHelper.loadPurchases through its
 * setters, together with the helper that built it.
 */
package jp.co.brisarex.android.libs;

public class PurchaseRecord {
     public PurchaseRecord(AccountingDbHelper bh) {
        dbHelper = bh;
        // Every field starts as an empty string, so a getter returns null only after a setter was
        // given null, as happens for a NULL database column.
        addHistoryId = "";
        productId = "";
        purchaseTime = "";
        orderId = "";
        resFlg = "";
        signedData = "";
        signature = "";
     }

    public String getAddHistoryId() {
        return addHistoryId;
    }

    public void setAddHistoryId(String addHistoryId) {
        this.addHistoryId = addHistoryId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
    public String getPurchaseTime() {
        return purchaseTime;
    }

    public void setPurchaseTime(String purchaseTime) {
        this.purchaseTime = purchaseTime;
    }
    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
    public void setResFlg(String resFlg) {
        this.resFlg = resFlg;
    }
    public String getSignedData() {
        return signedData;
    }

    public void setSignedData(String signedData) {
        this.signedData = signedData;
    }
    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * Set once in the constructor and visible within the package.
     */
    final AccountingDbHelper dbHelper;

    private String addHistoryId;
    private String productId;
    private String purchaseTime;
    private String orderId;
    private String resFlg;
    private String signedData;
    private String signature;
}
