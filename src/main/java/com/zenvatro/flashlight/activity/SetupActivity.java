/*
 * Builds a single-choice list in code from the languages string array and uses each row's position
 * as the language id. The array's order must therefore match the ids MyContextWrapper knows.
 */
package com.zenvatro.flashlight.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenvatro.flashlight.MainActivity;
import com.zenvatro.flashlight.MyContextWrapper;
import com.zenvatro.flashlight.R;

/**
 * Picks the app's language: the stored one is marked; a pick stores it and brings the main screen back anew.
 */
public class SetupActivity extends Activity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapped here so the language names and list rows use the stored locale.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, MyContextWrapper.getLanguageCode(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.languages)));
        // The stored id doubles as the row to mark.
        listView.setItemChecked(MyContextWrapper.getLanguageCode(this), true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MyContextWrapper.setLanguageCode(SetupActivity.this, position);
                Intent intent = new Intent(SetupActivity.this, MainActivity.class);
                // Clearing the task removes every activity in it, the old main screen among them,
                // so the new MainActivity attaches a context in the picked language.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                // Not needed after the task is cleared, but ends this screen at once.
                finish();
            }
        });
        setContentView(listView);
    }
}
