/*
 * Checks that the frm WebappManager takes the current webapp from the folder above WEB-INF,
 * websvr-frm.
 */
package com.welrivex.tests;

import static org.junit.Assert.assertEquals;

import com.welrivex.frm.webapp.WebappManager;

import org.junit.Test;

public class FrmWebappManagerTest
{
    @Test
    public void currentWebappIsTheFolderAboveWebInf()
    {
        assertEquals("websvr-frm", WebappManager.getInstance().getCurrentWebapp());
    }
}
