/*
 * Shows a bottom sheet that lists service checklist items in a two-column grid and, when the host
 * activity asks for it, an editable list of extra check entries. The checked rows go back to the
 * hosting ActivityFormService through store_cheking. newInstance stores the title, both lists and
 * an editable flag as fragment arguments, onCreate reads them back, and onViewCreated builds the
 * lists and buttons from them. The activity's checking_other flag decides whether the extra
 * section is built, and the save button reads that flag again on each click. The host must be an
 * ActivityFormService, because the fragment casts its activity to that type.
 */
package com.zaldetia.asis.bottomFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zaldetia.asis.R;
import com.zaldetia.asis.activity.ActivityFormService;
import com.zaldetia.asis.adapter.AdapterOtherChecking;
import com.zaldetia.asis.adapter.AdapterService;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.HashMap;

public class BottomFragmentService extends BottomSheetDialogFragment {

    LinearLayout lyt_other;
    TextView txt_title;
    RecyclerView list_other,list_service;
    AdapterService adapterService;
    AdapterOtherChecking adapterOtherChecking;
    Button btn_cancel,btn_save,btn_add_other;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_SERVICE = "argService";
    private static final String ARG_OTHERCHEKING = "argOtherChecking";
    private static final String ARG_EDITABLE = "argEditAble";
    private String mParam1;
    private String mParam2;
    private boolean editable;
    ArrayList<HashMap<String,String>> data;
    ArrayList<HashMap<String,String>> data_other_checking;
    ActivityFormService activityFormService;



    /**
     * Both lists are stored with putSerializable, which works because ArrayList and HashMap are
     * Serializable. Passing edit_data as false gives a read-only sheet in which all three buttons
     * are hidden.
     */
    public static BottomFragmentService newInstance(String param1, ArrayList<HashMap<String, String>> list_service, ArrayList<HashMap<String, String>> jarr_other,boolean edit_data) {
        BottomFragmentService fragment = new BottomFragmentService();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putSerializable(ARG_SERVICE, list_service);
        args.putSerializable(ARG_OTHERCHEKING, jarr_other);
        args.putBoolean(ARG_EDITABLE, edit_data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            // The unchecked casts rely on newInstance having stored these keys as lists of string
            // maps. The same data list is later passed to AdapterService, so the adapter's rows
            // are these maps.
            data = (ArrayList<HashMap<String, String>>)getArguments().getSerializable(ARG_SERVICE);
            data_other_checking = (ArrayList<HashMap<String, String>>)getArguments().getSerializable(ARG_OTHERCHEKING);
            editable = getArguments().getBoolean(ARG_EDITABLE);
        }
        // setStyle runs in onCreate because it must be applied before the dialog is built. Only
        // then does the sheet pick up CustomBottomSheetDialogTheme.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
    }

    // Layout dari bottom sheet
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bottom_service, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every save path calls methods on this reference, so a host of any other type fails here
        // with a ClassCastException.
        activityFormService = (ActivityFormService)getActivity();

        list_service = view.findViewById(R.id.list_service);
        list_other = view.findViewById(R.id.list_other);
        lyt_other = view.findViewById(R.id.lyt_other);

        adapterService = new AdapterService(getActivity(),data);
        list_service.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        list_service.setAdapter(adapterService);

        txt_title = view.findViewById(R.id.txt_title);
        btn_cancel = view.findViewById(R.id.btn_cancel);
        btn_save = view.findViewById(R.id.btn_save);
        btn_add_other = view.findViewById(R.id.btn_add_other);


        // In read-only mode no button is left that can store data, so the sheet only displays the
        // lists.
        if(!editable){
            btn_save.setVisibility(View.GONE);
            btn_add_other.setVisibility(View.GONE);
            btn_cancel.setVisibility(View.GONE);
        }

        // The same flag is checked again in the save handler. adapterOtherChecking is created only
        // in this branch, and the other save branch never touches it.
        if(activityFormService.checking_other){
            lyt_other.setVisibility(View.VISIBLE);
            adapterOtherChecking = new AdapterOtherChecking(getActivity(),data_other_checking);
            list_other.setLayoutManager(new GridLayoutManager(getActivity(), 1));
            list_other.setAdapter(adapterOtherChecking);
            btn_add_other.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each new row starts with an empty checking_other_name. If that row is among
                    // the checked data when save is pressed, the name check below rejects it.
                    HashMap<String,String> map = new HashMap<>();
                    map.put("checking_other_name","");
                    data_other_checking.add(map);
                    adapterOtherChecking.notifyDataSetChanged();
                }
            });
        }else{
            lyt_other.setVisibility(View.GONE);
        }


        txt_title.setText(mParam1);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without the extra section, at least one service item must be checked. For
                // example, zero checked rows show a warning and nothing is stored. The extra list
                // is passed as a new empty list.
                if(!activityFormService.checking_other){
                    if(adapterService.getCheckedData().size()<1){
                        Toasty.warning(getActivity(), "nothing has been checked yet", Toast.LENGTH_SHORT).show();
                        return;
                    }else{
                        activityFormService.store_cheking(adapterService.getCheckedData(),new ArrayList<>());
                    }

                }else{
                    // With the extra section, zero checked service items are allowed. Every
                    // checked extra row needs a non-empty checking_other_name, so two checked rows
                    // where one name is "" show a warning and store nothing.
                    if( adapterOtherChecking.getCheckedData().size()>0){
                        ArrayList<HashMap<String, String>> dtx = adapterOtherChecking.getCheckedData();
                        for(int i = 0; i < dtx.size(); i++) {
                            if(dtx.get(i).get("checking_other_name").length()<1){
                                Toasty.warning(getActivity(), "form other name cannot be null", Toast.LENGTH_SHORT).show();
                                return;

                            }
                        }
                    }
                    activityFormService.store_cheking(adapterService.getCheckedData(),adapterOtherChecking.getCheckedData());
                }
            }
        });
    }

    private void set_dummy_data(){
        HashMap<String, String> sub;
        sub = new HashMap<>();
        sub.put("name","Diluent Prime");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","Rinse Prime");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","Lyse Prime");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","Lyse Prime");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","Zap Aperture");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","Flush Aperture");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","Probe Cleanser");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","Cleaning Chamber WBC");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","Cleaning Chamber RBC");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","Cleaning Probe");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","Probe Wipe");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","Cek HGB Gain");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","Background");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","Quality Control");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","Clear Aperture");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","WBC Bath");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","RBC Bath");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","Cleaning Flowcell");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","Cleaning Tubing");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","Diff Bath");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","Overal Soak");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","Clear Apeture");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","Cleaning Filter");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","Self Test");
        data.add(sub);
        adapterService.notifyDataSetChanged();
    }
}
