package com.WeldaDor;

import androidx.appcompat.app.AppCompatActivity;

public class TransportKindSelector extends AppCompatActivity {
}
