// Stand-in for the BJCA Signet SDK's self-registration user bean (only a parameter type of SignetCallBack).
package cn.org.bjca.signet.sdk;

public class UserEntity {
}
