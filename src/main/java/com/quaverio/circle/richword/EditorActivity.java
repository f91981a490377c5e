/*
 * Opens with the topic, user and image data passed in its extras, shows the title and content
 * fields, and fills their hints and text from the same extras. "Next" starts SubmitEditActivity
 * with the content as HTML and as plain text, plus the data it received, then closes. Back, from
 * the key or the header image, asks through RichExitDialogFragment, which closes this activity
 * through finishActivity.
 */
package com.quaverio.circle.richword;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quaverio.R;
import com.quaverio.circle.BaseCircleActivity;

/**
 * 编辑帖子的标题和内容，下一步带着它们（内容另存为 HTML）进入发布页面
 */
public class EditorActivity extends BaseCircleActivity implements RichExitDialogFragment.ExitActivityListener {

    private EditText editTitle;
    private EditText editContent;
    private String topic;
    private String topicId;
    private String userID;
    private String imgPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        // The extras bundle is read without a null check, so this activity must always be started
        // with one.
        Bundle bundle = getIntent().getExtras();
        topic = bundle.getString("topic");
        topicId = bundle.getString("topicId");
        userID = bundle.getString("userID");
        imgPath = bundle.getString("imgPath");

        View head = findViewById(R.id.editor_head);
        ((TextView) head.findViewById(R.id.tv_head_text)).setText("编辑内容");
        head.findViewById(R.id.tv_back).setVisibility(View.GONE);
        head.findViewById(R.id.img_back).setOnClickListener(this);
        TextView next = (TextView) head.findViewById(R.id.text_next);
        next.setText("下一步");
        next.setOnClickListener(this);

        editTitle = (EditText) findViewById(R.id.editor_et_title);
        editContent = (EditText) findViewById(R.id.editor_et_content);
        // A key missing from the extras gives null, which leaves the hint or text empty.
        editTitle.setHint(bundle.getString("TITLE_PLACEHOLDER_PARAM"));
        editContent.setHint(bundle.getString("CONTENT_PLACEHOLDER_PARAM"));
        editTitle.setText(bundle.getString("TITLE_PARAM"));
        editContent.setText(bundle.getString("CONTENT_PARAM"));
    }

    @Override
    public void onClick(View v) {
        // Calls the base handler before choosing the case by view id.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.img_back:
                onBackPressed();
                break;
            case R.id.text_next:
                Intent intent = new Intent(this, SubmitEditActivity.class);
                // Html.toHtml keeps the formatting spans of the content, while "content" below
                // carries the same text without them.
                intent.putExtra("tableP", Html.toHtml(editContent.getText()));
                intent.putExtra("title", editTitle.getText().toString());
                intent.putExtra("content", editContent.getText().toString());
                intent.putExtra("userID", userID);
                intent.putExtra("topicId", topicId);
                intent.putExtra("topic", topic);
                intent.putExtra("imgPath", imgPath);
                startActivity(intent);
                // Finishing here means that going back from the submit page skips this editor.
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour, so the activity closes only when the dialog calls
        // finishActivity.
        new RichExitDialogFragment().show(getFragmentManager(), "RichExitDialogFragment");
    }

    @Override
    public void finishActivity() {
        finish();
    }
}
