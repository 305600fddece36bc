package com.WeldaDor;

import androidx.appcompat.app.AppCompatActivity;

public class WaveCanvusMainActivity extends AppCompatActivity {
}
