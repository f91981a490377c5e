/*
 * Hosts the post-submission form, FragmentSubmitContent, and swaps a topic list, ListFrament, in
 * over it on request. The post fields arrive as intent extras, go to the form as fragment
 * arguments, and are kept here as copies. The form's ContentStateListener callbacks update the
 * title and image path, and the list's item click updates topic and id. The header's tv_back label
 * doubles as the view state: it reads "查看内容" while the form shows, where a tap reopens
 * EditorActivity with the current copies, and "返回" while the list shows, where a tap removes the
 * list. Back on the form asks for confirmation in a popup whose buttons are handled in onClick.
 */
package com.quaverio.circle.richword;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quaverio.R;
import com.quaverio.circle.BaseCircleActivity;
import com.orhanobut.logger.Logger;

public class SubmitEditActivity extends BaseCircleActivity implements FragmentSubmitContent.ContentStateListener, ListFrament.OnItemClickListener {

    /**
     * Rebuilt by each showPopwindow call. Its two buttons exist only in that popup, so it is set
     * whenever onClick sees them.
     */
    private PopupWindow popupWindow;
    private View popView;
    private TextView tv_content_head;
    private TextView tv_back;
    /**
     * Only passed through to the form's arguments; nothing else here reads it.
     */
    private String tableP;
    private String title;
    /**
     * Set from the intent only, since no callback here updates it, so reopening the editor sends
     * the content it was started with.
     */
    String content;
    String topic;
    String topicId;
    private String imgPath;
    private FragmentSubmitContent mFragmentSubmitContent;

    private String userID;

    /**
     * true while the form is showing, false while the topic list is.
     */
    boolean isContentFramgent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_submit_edit);
        LinearLayout ll_head = (LinearLayout) this.findViewById(R.id.frament_submit_head);
        View img_back = ll_head.findViewById(R.id.img_back);
        img_back.setVisibility(View.GONE);
        View next_body = ll_head.findViewById(R.id.text_next);
        next_body.setVisibility(View.INVISIBLE);
        // getStringExtra returns null for a missing extra, so absent fields travel on to the form
        // and the editor as null.
        try {
            tableP = this.getIntent().getStringExtra("tableP");
            title = this.getIntent().getStringExtra("title");
            content = this.getIntent().getStringExtra("content");
            userID = this.getIntent().getStringExtra("userID");
            topicId = this.getIntent().getStringExtra("topicId");
            topic = this.getIntent().getStringExtra("topic");
            imgPath = this.getIntent().getStringExtra("imgPath");
        } catch (Exception e) {
            e.printStackTrace();
        }
        tv_content_head = (TextView) ll_head.findViewById(R.id.tv_head_text);
        tv_back = (TextView) ll_head.findViewById(R.id.tv_back);
        tv_back.setText("查看内容");
        tv_back.setOnClickListener(this);
        setDefaultFragment();
    }

    public String getuserID() {
        return userID;
    }


    /**
     * The form is added without a back-stack entry, so Back never pops it. ListFrament and
     * onBackPressed look it up by its tag.
     */
    private void setDefaultFragment() {
        FragmentManager fm = getFragmentManager();
        // 开启Fragment事务
        FragmentTransaction transaction = fm.beginTransaction();

        mFragmentSubmitContent = new FragmentSubmitContent();

        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("content", content);
        bundle.putString("tableP", tableP);
        bundle.putString("topic", topic);
        bundle.putString("imgPath", imgPath);
        bundle.putString("topicId", topicId);
        Logger.e(bundle.toString());
        mFragmentSubmitContent.setArguments(bundle);// Activity给Fragment传值
        transaction.add(R.id.act_submit_content, mFragmentSubmitContent, "FragmentSubmitContent");
        transaction.commit();
        isContentFramgent = true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.threebut_cancel:
                popupWindow.dismiss();
                break;
            // Pops the latest entry of the form's fragment-manager back stack, then finishes.
            case R.id.threebut_ok:
                popupWindow.dismiss();
                //退出
                FragmentManager fmm = mFragmentSubmitContent.getFragmentManager();
                fmm.popBackStack();
                this.finish();
                break;
            case R.id.tv_back:
                // The label tells which view is up. After onChooseTopic it reads "返回" and the else
                // branch closes the list; otherwise it reads "查看内容" and the editor is reopened.
                if ("查看内容".equals((String) tv_back.getText())) {
                    // Rebuilds the editor's extras from this activity's current copies, so a
                    // title, image or topic picked here carries over. It then finishes, so Back
                    // from the editor does not return to this screen.
                    Intent intent = new Intent(this, EditorActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("TITLE_PARAM", title);
                    bundle.putString("CONTENT_PARAM", content);
                    bundle.putString("TITLE_PLACEHOLDER_PARAM", "请输入标题...");
                    bundle.putString("CONTENT_PLACEHOLDER_PARAM", "请输入内容...");
                    bundle.putString("topic", topic);
                    bundle.putString("topicId", topicId);
                    bundle.putString("userID", userID);
                    bundle.putString("imgPath", imgPath);
                    bundle.putInt("EDITOR_PARAM", 1);

                    intent.putExtras(bundle);
                    startActivity(intent);
                    this.finish();
                } else {
                    tv_back.setText("查看内容");
                    tv_content_head.setText("发布帖子");

                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // Same swap as ListFrament's item click: remove the list by tag and reshow the
                    // form.
                    transaction.remove(fragmentManager.findFragmentByTag("ListFrament"));
                    transaction.show(fragmentManager.findFragmentByTag("FragmentSubmitContent"));
                    transaction.commit();
                }

                break;
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();
        // On the content fragment, back asks for confirmation first. While the topic list is
        // showing, the content fragment is hidden, so default handling pops the list's back-stack
        // entry, and the header goes back to the content fragment's texts.
        if (fm.findFragmentByTag("FragmentSubmitContent").isVisible()) {
            Logger.e("FragmentSubmitContent onBackPressed");
            showPopwindow();
        } else {
            super.onBackPressed();
            tv_back.setText("查看内容");
            tv_content_head.setText("发布帖子");
            isContentFramgent = true;
        }

    }

    private void showPopwindow() {
        // A fresh view and popup are made on each call, replacing the previous reference.
        popView = LayoutInflater.from(this).inflate(R.layout.activity_pager_three, null);
        TextView tv = (TextView) popView.findViewById(R.id.threetv_des);
        tv.setText("放弃保存吗？");
        popView.findViewById(R.id.rl_dialog_centent_ok).setBackgroundColor(Color.TRANSPARENT);
        popView.findViewById(R.id.threebut_cancel).setOnClickListener(this);
        popView.findViewById(R.id.threebut_ok).setOnClickListener(this);
        // Lets Back close the popup while it has focus, instead of reaching onBackPressed again.
        popView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Logger.e(v.getId()+keyCode+event.toString());
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {//监听返回键
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                        return true;
                    }
                }
                return false;
            }
        });
        popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable so the popup's view receives key events. A background drawable is set because
        // PopupWindow dismisses on outside touches only when it has one.
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.showAtLocation(popView, Gravity.CENTER, 0, 0);
    }

    @Override
    public void onSubmitBtn() {
    }

    @Override
    public void onChooseTopic() {
        // Called by the form when the user wants to pick a topic.
        isContentFramgent = false;
        ListFrament listFrament = new ListFrament();
        FragmentManager mFragmentManager = getFragmentManager();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.hide(mFragmentManager.findFragmentByTag("FragmentSubmitContent"));
        // The entry records the whole transaction, wherever addToBackStack sits in the chain, so
        // popping it removes the list and shows the form again.
        transaction.addToBackStack(null);
        transaction.add(R.id.act_submit_content, listFrament, "ListFrament");
        transaction.commit();
        tv_back.setText("返回");
        tv_content_head.setText("选择圈子");
    }

    @Override
    public void onTitleCheange(String title) {
        // Kept so that reopening the editor from the header uses the latest title.
        this.title = title;

    }

    @Override
    public void onHasImgPath(String path) {
        // Kept so that reopening the editor from the header passes the latest image path.
        this.imgPath = path;
    }

    @Override
    public void onImageChoose() {

    }

    @Override
    public void onItemClick(String topic, String topicid) {
        this.topic = topic;
        this.topicId = topicid;
        tv_back.setText("查看内容");
        tv_content_head.setText("发布帖子");
        isContentFramgent = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
