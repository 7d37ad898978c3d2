/*
 * Gives every screen a shared frame: onCreate inflates a base layout with a toolbar, sets that
 * toolbar as the action bar and finds a content container. The overridden setContentView inflates
 * a subclass's layout into that container, so subclasses must call super.onCreate before setting
 * their content.
 */
package ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import secureauth.android.token.cn.R;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {

    protected Toolbar toolbar;
    private FrameLayout contentFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super is required here, because the overridden setContentView would inflate into a
        // container not yet looked up.
        super.setContentView(R.layout.activity_base);
        this.toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.contentFrame = findViewById(R.id.content);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow that a screen turns on acts like back, its dialogs and results included.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setContentView(int layoutResID) {
        getLayoutInflater().inflate(layoutResID, contentFrame);
    }
}
