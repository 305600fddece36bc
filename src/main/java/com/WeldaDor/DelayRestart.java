package com.WeldaDor;

import androidx.appcompat.app.AppCompatActivity;

public class DelayRestart extends AppCompatActivity {
}
