/*
 * Declares one shared GBK charset constant for encoding and decoding text.
 */
package com.taobao.bulldozer.tools;

import java.nio.charset.Charset;

public interface Constant {

	/**
	 * Implicitly public static final; class loading fails if the JVM lacks GBK.
	 */
	final Charset DEFAULT_ENCODE = Charset.forName("GBK");
}
