package com.WeldaDor;

import androidx.appcompat.app.AppCompatActivity;

public class WaveCanvusMainActivity2 extends AppCompatActivity {
}
