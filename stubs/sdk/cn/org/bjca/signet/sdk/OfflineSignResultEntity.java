// Stand-in for the BJCA Signet SDK's offline-sign result bean (only a parameter type of SignetCallBack).
package cn.org.bjca.signet.sdk;

public class OfflineSignResultEntity {
}
