/*
 * Android test case holding one test method with an empty body.
 */
package com.jalvonex.kuaiyou.test;

import android.test.AndroidTestCase;

public class ApiClientTest extends AndroidTestCase {
    
    public void testGetMsgpack() throws Throwable{
    }
}
