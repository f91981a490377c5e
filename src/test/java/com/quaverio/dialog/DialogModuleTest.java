/*
 * Tests the RNTipShowManager dialogs, each of which opens as its own Activity rather than as a
 * Dialog. A test calls a method, finds the started dialog screen and taps one of its buttons. It
 * then reads the event emitted back, named after the method with Callback appended. That event
 * carries btnType (YESBTN or NOBTN) and the trimmed text or the original message. The ls variants
 * take extra button labels, and blank input must raise a toast and emit nothing.
 */
package com.quaverio.dialog;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.quaverio.Js;
import com.quaverio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DialogModuleTest {

    @Before
    public void setUp() throws Exception {
        Js.start();
    }

    @Test
    public void textFieldOkSendsTrimmedTextToJs() throws Exception {
        Js.call("RNTipShowManager", "showAlertTitleTextFieldWithCanOK", "昵称");
        // The dialog is a started Activity, so views are found on it directly.
        Activity dialog = Js.openStarted();
        assertEquals("昵称", ((TextView) dialog.findViewById(R.id.onetv_title)).getText().toString());
        ((EditText) dialog.findViewById(R.id.oneet_name)).setText("  abc ");
        dialog.findViewById(R.id.onebut_ok).performClick();

        // The callback event name is the method name plus Callback, and its data is a WritableMap.
        WritableMap params = (WritableMap) Js.event("showAlertTitleTextFieldWithCanOKCallback").data;
        assertEquals("abc", params.getString("txtContent"));
        assertEquals("YESBTN", params.getString("btnType"));
        // Confirming closes the dialog screen by finishing the Activity.
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void contentCancelSendsNoButtonWithTheMessage() throws Exception {
        Js.call("RNTipShowManager", "showAlertTitleContentWithCanOK", "退出", "确定要退出吗？");
        Activity dialog = Js.openStarted();
        assertEquals("退出", ((TextView) dialog.findViewById(R.id.threetv_title)).getText().toString());
        // Cancel still emits an event, reporting NOBTN and echoing the shown message under
        // contentStr.
        dialog.findViewById(R.id.threebut_cancel).performClick();

        WritableMap params = (WritableMap) Js.event("showAlertTitleContentWithCanOKCallback").data;
        assertEquals("NOBTN", params.getString("btnType"));
        assertEquals("确定要退出吗？", params.getString("contentStr"));
    }

    @Test
    public void blankTextShowsToastAndSendsNothing() throws Exception {
        Js.call("RNTipShowManager", "showAlertTitleTextFieldWithCanOK", "昵称");
        Activity dialog = Js.openStarted();
        // Both the empty string and a spaces-only string are refused, so emptiness is tested after
        // trimming.
        for (String text : new String[]{"", "   "}) {
            ((EditText) dialog.findViewById(R.id.oneet_name)).setText(text);
            dialog.findViewById(R.id.onebut_ok).performClick();
            assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        }
        // Waits briefly so that an event sent off the test thread would have time to show up
        // before the emptiness check.
        Thread.sleep(200);
        assertTrue(Js.host().getCurrentReactContext().getEmittedEvents().isEmpty());
        // A refused entry leaves the dialog open for another try.
        assertTrue(!dialog.isFinishing());
    }

    @Test
    public void lsVariantsShowTheGivenLabels() throws Exception {
        // Arguments are title, content and the OK label; only the label's placement is checked.
        Js.call("RNTipShowManager", "lsShowAlertTitleContentWithOK", "Notice", "Saved", "Got it");
        assertEquals("Got it", ((Button) Js.openStarted().findViewById(R.id.twobut_ok)).getText().toString());

        // For the text-field variant the cancel label comes before the OK label.
        Js.call("RNTipShowManager", "lsShowAlertTitleTextFieldWithCanOK", "Name", "Back", "Done");
        Activity field = Js.openStarted();
        assertEquals("Back", ((Button) field.findViewById(R.id.onebut_cancel)).getText().toString());
        assertEquals("Done", ((Button) field.findViewById(R.id.onebut_ok)).getText().toString());

        // Arguments are title, content, cancel label and OK label, in that order.
        Js.call("RNTipShowManager", "lsShowAlertTitleContentWithCanOK", "Leave", "Sure?", "Stay", "Go");
        Activity content = Js.openStarted();
        assertEquals("Stay", ((Button) content.findViewById(R.id.threebut_cancel)).getText().toString());
        assertEquals("Go", ((Button) content.findViewById(R.id.threebut_ok)).getText().toString());
    }

    @Test
    public void alertAndBadgeWhileNoScreenIsCurrent() throws Exception {
        // With no current activity the alert still opens, as the title check below shows.
        Js.host().getCurrentReactContext().setCurrentActivity(null);
        Js.call("RNTipShowManager", "showAlertTitleContentWithOK", "提示", "已保存");
        assertEquals("提示", ((TextView) Js.openStarted().findViewById(R.id.twotv_title)).getText().toString());
        // No assertion follows, so the test passes as long as the badge call completes without
        // throwing.
        Js.call("RNTipShowManager", "setIOSIconBadgeWithBadgeValue", "3");
    }
}
