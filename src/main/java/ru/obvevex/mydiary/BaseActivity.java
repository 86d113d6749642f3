/*
 * Declares an abstract base for the app's screens on top of AppCompatActivity, adding no members.
 */
package ru.obvevex.mydiary;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
}
