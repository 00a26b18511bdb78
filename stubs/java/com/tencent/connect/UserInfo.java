// Plain stand-in for Tencent's QQ sign-in SDK (com.tencent.connect.UserInfo): only its type is used.
package com.tencent.connect;

public class UserInfo {
}
