// Stand-in for the VAS host's transaction record: just the fields that MainClass sets.
package com.velsalin.vas.host;

public class TPay {

    private double amount;
    private String channel, type, mobile, merchantCode, responseDate, subscriber, uniqueId,
            merchantId, batchNo, processStatus, status, statusDescription, note, issuerCode;

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setMerchantCode(String merchantCode) {
        this.merchantCode = merchantCode;
    }

    public void setResponseDate(String responseDate) {
        this.responseDate = responseDate;
    }

    public void setSubscriber(String subscriber) {
        this.subscriber = subscriber;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public void setProcessStatus(String processStatus) {
        this.processStatus = processStatus;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setIssuerCode(String issuerCode) {
        this.issuerCode = issuerCode;
    }
}
