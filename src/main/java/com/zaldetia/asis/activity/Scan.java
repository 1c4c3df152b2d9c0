package com.zaldetia.asis.activity;

import androidx.appcompat.app.AppCompatActivity;

public class Scan extends AppCompatActivity {
}
