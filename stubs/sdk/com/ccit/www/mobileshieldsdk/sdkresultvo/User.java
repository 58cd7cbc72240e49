// Stand-in for the CCIT mobile-shield SDK applicant bean.
package com.ccit.www.mobileshieldsdk.sdkresultvo;

public class User {
    private String userName;
    private String cardType;
    private String cardNum;
    private String unitName;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardNum() {
        return cardNum;
    }

    public void setCardNum(String cardNum) {
        this.cardNum = cardNum;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }
}
