/*
 * Four service states; UNKNOW covers a state that is none of the other three.
 */
package com.taobao.bulldozer.common;

public enum ServiceStatus {
    READABLE, WRITEABLE, STANDBY,UNKNOW
}
