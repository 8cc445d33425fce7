package com.elvalio.itelmobiledialer.dialogues;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.sabur.k69119.R;

import java.util.ArrayList;
import java.util.List;

import app.dialogue.listeners.AlertResultListener;
import app.dialogue.listeners.ConfirmResultListener;
import app.dialogue.listeners.NumberListAdapter;

/**
 * A confirmation asked for a result: extras "Action" (what is confirmed), "Message", and for the
 * pickers ("PickFromMultipleContacts...") "Numbers" to choose one from. OK returns "Return Action"
 * (and "Operator Code" or "NumberPicked"); the other button returns the action's alternative.
 */
public class ConfirmDialogue extends BaseActivity {
    public Bundle extras;
    public final Intent resultIntent = new Intent();
    public EditText operatorCodeField;
    public boolean canFinish = true;
    public final ArrayList<Boolean> selections = new ArrayList<>();
    public List<String> numbers = new ArrayList<>();
    public String pickedNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_dialogue);
        extras = getIntent().getExtras();
        ((TextView) findViewById(R.id.dialogue_message)).setText(extras.getString("Message"));
        String action = extras.getString("Action");
        operatorCodeField = findViewById(R.id.opcode);
        if ("OperatorCodeAlert".equals(action)) {
            operatorCodeField.setVisibility(View.VISIBLE);
        }
        if (action.startsWith("PickFromMultipleContacts")) {
            numbers = extras.getStringArrayList("Numbers");
            ListView list = findViewById(R.id.number_list);
            list.setVisibility(View.VISIBLE);
            list.setAdapter(new NumberListAdapter(this, this, numbers));
        }
        findViewById(R.id.ok_button).setOnClickListener(new ConfirmResultListener(this));
        findViewById(R.id.other_button).setOnClickListener(new AlertResultListener(this));
    }
}
