/*
 * Declares an empty AppCompatActivity subclass that adds no behavior.
 */
package com.garnevex.xxwulian.ui;

import androidx.appcompat.app.AppCompatActivity;

public class Login extends AppCompatActivity {

}
