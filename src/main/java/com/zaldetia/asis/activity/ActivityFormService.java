package com.zaldetia.asis.activity;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityFormService extends AppCompatActivity {
    public boolean checking_other, editable;

    public void store_cheking(ArrayList<HashMap<String, String>> checked, ArrayList<HashMap<String, String>> other) {
    }

    public void store_sparepart(ArrayList<HashMap<String, String>> checked) {
    }

    public void delete_photo(String trphoto_id) {
    }
}
