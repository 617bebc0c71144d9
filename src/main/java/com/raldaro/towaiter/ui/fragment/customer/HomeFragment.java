/*
 * Lets a customer pick a car's year, make, model and color, then opens the service selection
 * screen. One WheelView inside the clSelect panel serves all three pickers: tapping a row swaps in
 * a matching adapter and sets `step`, and the Done button reads the wheel's current index by that
 * `step`. Make and model lists are shared through the MyApp object and fetched from the server
 * when the cached model list is empty; models are filtered by the chosen make's id. Earlier
 * choices are restored from SharedPref and saved again only when Continue passes every check.
 */
package com.raldaro.towaiter.ui.fragment.customer;

import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldaro.towaiter.MyApp;
import com.raldaro.towaiter.R;
import com.raldaro.towaiter.model.MakeModelResponse;
import com.raldaro.towaiter.ui.activity.customer.HomeActivity;
import com.raldaro.towaiter.util.RestClient;
import com.raldaro.towaiter.util.SharedPref;
import com.contrarywind.adapter.WheelAdapter;
import com.contrarywind.view.WheelView;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeFragment extends Fragment {
    /**
     * getInstance hands back this same object on every call after the first, so fields such as
     * step and the selected indexes stay with it.
     */
    private static HomeFragment instance;
    private ConstraintLayout clFirst, clSelect;
    private WheelView wheelview;
    private List<String> yearlist;
    private List<MakeModelResponse.MakeData> makeArray;
    private List<MakeModelResponse.ModelData> modelArray;
    /**
     * Index into makeArray, set only when Done confirms a make. At -1 the model row ignores taps;
     * restoring saved make text does not set it, so the model picker stays closed until a make is
     * confirmed on the wheel.
     */
    private int selectedMakeIndex = -1;
    /**
     * Which list the wheel currently shows: 1 year, 2 make, 3 model, -1 before any picker has
     * opened. Done branches on it.
     */
    private int step = -1;
    public static HomeFragment getInstance() {
        if (instance == null) {
            instance = new HomeFragment();
        }
        return instance;
    }

    private TextView tvYear, tvMake, tvModel;
    private RecyclerView recyclerView;

    /**
     * Position into MyApp colors and colorsInt; -1 means no color chosen, and Continue refuses to
     * proceed.
     */
    private int selectedColorIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        yearlist = new ArrayList<>();
        // Counts down from 2020 to 1922 inclusive, giving 99 entries with the newest first, so
        // wheel index 0 is "2020".
        for (int i = 2020; i >= 1922; i--) {
            yearlist.add("" + i);
        }
        // The request is asynchronous, so the next two lines may capture still-empty lists; the
        // callback reassigns both fields when the response arrives.
        if (MyApp.getInstance().modelArray.isEmpty()) {
            loadCarmakeModels();
        }
        modelArray = MyApp.getInstance().modelArray;
        makeArray = MyApp.getInstance().makeArray;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        Button btnTap = view.findViewById(R.id.btnTap);
        clFirst = view.findViewById(R.id.clFirst);
        // The flag lives on the application object, so once the intro panel is dismissed it stays
        // hidden when this view is created again.
        if (MyApp.getInstance().tap) {
            clFirst.setVisibility(View.GONE);
        }
        btnTap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyApp.getInstance().tap = true;
                clFirst.setVisibility(View.GONE);
            }
        });
        view.findViewById(R.id.cl1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HomeActivity) getActivity()).showOverlay(true);
                clSelect.setVisibility(View.VISIBLE);
                wheelview.setAdapter(new WheelAdapter() {
                    @Override
                    public int getItemsCount() {
                        return yearlist.size();
                    }

                    @Override
                    public Object getItem(int index) {
                        return yearlist.get(index);
                    }

                    @Override
                    public int indexOf(Object o) {
                        return 0;
                    }
                });
                // Tells Done to read the chosen index from yearlist.
                step = 1;
            }
        });
        view.findViewById(R.id.cl2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HomeActivity) getActivity()).showOverlay(true);
                clSelect.setVisibility(View.VISIBLE);
                wheelview.setAdapter(new WheelAdapter() {
                    @Override
                    public int getItemsCount() {
                        return makeArray.size();
                    }

                    @Override
                    public Object getItem(int index) {
                        return makeArray.get(index).name;
                    }

                    @Override
                    public int indexOf(Object o) {
                        return 0;
                    }
                });
                step = 2;
            }
        });
        view.findViewById(R.id.cl3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no make confirmed there is no id to filter models by, so the tap does
                // nothing.
                if (selectedMakeIndex == -1) return;
                ((HomeActivity) getActivity()).showOverlay(true);
                clSelect.setVisibility(View.VISIBLE);
                step = 3;
                // Done rebuilds this same filtered list and reads it with the wheel's index, so
                // both lists line up as long as modelArray does not change while the picker is
                // open.
                List<MakeModelResponse.ModelData> list = loadModels(makeArray.get(selectedMakeIndex).id);
                wheelview.setAdapter(new WheelAdapter() {
                    @Override
                    public int getItemsCount() {
                        return list.size();
                    }

                    @Override
                    public Object getItem(int index) {
                        return list.get(index).title;
                    }

                    @Override
                    public int indexOf(Object o) {
                        return 0;
                    }
                });
            }
        });

        tvYear = view.findViewById(R.id.tv1);
        // The default strings double as placeholders; Continue treats these exact texts as
        // "nothing chosen".
        tvYear.setText(SharedPref.with(getActivity()).getString("year", "Select Year"));
        tvMake = view.findViewById(R.id.tv2);
        tvMake.setText(SharedPref.with(getActivity()).getString("make", "Select Make"));
        tvModel = view.findViewById(R.id.tv3);
        tvModel.setText(SharedPref.with(getActivity()).getString("model", "Select Model"));
        selectedColorIndex = SharedPref.with(getActivity()).getInt("color_index", -1);

        // Assigned after the click listeners are created, which works because those listeners only
        // read clSelect when a click fires later.
        clSelect = view.findViewById(R.id.clSelect);
        view.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HomeActivity) getActivity()).showOverlay(false);
                clSelect.setVisibility(View.GONE);
                if (step == 1) {
                    // The wheel index maps straight into yearlist because the year adapter serves
                    // items from that list by the same index.
                    tvYear.setText(yearlist.get(wheelview.getCurrentItem()));
                } else if (step == 2 && !makeArray.isEmpty()) {
                    // Another make clears the model chosen for the old one.
                    if (!tvMake.getText().toString().equals(makeArray.get(wheelview.getCurrentItem()).name)) {
                        tvModel.setText("Select Model");
                    }
                    // For example, if the wheel rests on index 3, the make shown and
                    // selectedMakeIndex both refer to makeArray.get(3).
                    tvMake.setText(makeArray.get(wheelview.getCurrentItem()).name);
                    selectedMakeIndex = wheelview.getCurrentItem();
                } else if (step == 3) {
                    List<MakeModelResponse.ModelData> list = loadModels(makeArray.get(selectedMakeIndex).id);
                    // A make without models yields an empty list, and the label is left as it was.
                    if (!list.isEmpty()) {
                        tvModel.setText(list.get(wheelview.getCurrentItem()).title);
                    }
                }
            }
        });
        // Starts with the year list, the same adapter the year row installs.
        wheelview = view.findViewById(R.id.wheelview);
        wheelview.setCyclic(false);
        wheelview.setTextSize(40);
        wheelview.setDividerColor(android.R.color.transparent);
        wheelview.setTextColorCenter(getResources().getColor(android.R.color.white));
        wheelview.setAdapter(new WheelAdapter() {
            @Override
            public int getItemsCount() {
                return yearlist.size();
            }

            @Override
            public Object getItem(int index) {
                return yearlist.get(index);
            }

            @Override
            public int indexOf(Object o) {
                return 0;
            }
        });
        // Items are laid out horizontally, one per color defined in MyApp.
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setAdapter(new ColorAdapter());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));

        view.findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order and only the first unmet one shows a message; each label
                // counts as unset when empty or still showing its placeholder.
                if (tvYear.getText().toString().isEmpty() || tvYear.getText().toString().equals("Select Year")) {
                    Toast.makeText(getActivity(), "Please select the year", Toast.LENGTH_SHORT).show();
                } else if (tvMake.getText().toString().isEmpty() || tvMake.getText().toString().equals("Select Make")) {
                    Toast.makeText(getActivity(), "Please select a Make", Toast.LENGTH_SHORT).show();
                } else if (tvModel.getText().toString().isEmpty() || tvModel.getText().toString().equals("Select Model")) {
                    Toast.makeText(getActivity(), "Please select a Model", Toast.LENGTH_SHORT).show();
                } else if (selectedColorIndex == -1) {
                    Toast.makeText(getActivity(), "Please select a Color", Toast.LENGTH_SHORT).show();
                } else {
                    // Values are saved only after all four checks pass, so a partial selection
                    // never overwrites earlier saved choices.
                    SharedPref.with(getActivity()).save("year", tvYear.getText().toString());
                    SharedPref.with(getActivity()).save("make", tvMake.getText().toString());
                    SharedPref.with(getActivity()).save("model", tvModel.getText().toString());
                    SharedPref.with(getActivity()).save("color_index", selectedColorIndex);

                    // Adding to the back stack lets Back return to this screen.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame, new SelectServiceFragment())
                            .addToBackStack(null)
                            .commit();
                }
            }
        });

        return view;
    }

    /**
     * The body is empty, so the fragment puts nothing into the bundle; choices come back from
     * SharedPref in onCreateView instead.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

    }

    /**
     * Tapping an item stores its position in the outer selectedColorIndex and redraws every item
     * so the highlight moves to it.
     */
    public class ColorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        ColorAdapter() {
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.color_item, parent, false);

            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            // colors and colorsInt are read with the same position, so they must have matching
            // lengths; getItemCount uses colors.
            viewHolder.tvName.setText(MyApp.getInstance().colors[position]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // notifyDataSetChanged rebinds every item, which is what removes the thick
                    // border from the previously chosen color.
                    selectedColorIndex = position;
                    notifyDataSetChanged();
                }
            });
            // The selected swatch gets a 15 px pink stroke, others a 3 px green one. Stroke widths
            // are raw pixels, while the corner radius is converted from dp.
            if (position == selectedColorIndex) {
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(MyApp.getInstance().colorsInt[position]);
                gradientDrawable.setCornerRadius(dpToPx(55));
                gradientDrawable.setStroke(15, 0xFFFF64BC);

                viewHolder.img.setBackground(gradientDrawable);
            } else {
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(MyApp.getInstance().colorsInt[position]);
                gradientDrawable.setCornerRadius(dpToPx(55));
                gradientDrawable.setStroke(3, 0xFF037E35);

                viewHolder.img.setBackground(gradientDrawable);
            }
        }

        @Override
        public int getItemCount() {
            return MyApp.getInstance().colors.length;
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView tvName;
            RelativeLayout img;

            ItemViewHolder(View itemView) {
                super(itemView);

                tvName = itemView.findViewById(R.id.tvName);
                img = itemView.findViewById(R.id.img);

            }
        }
    }

    private void loadCarmakeModels() {
        KProgressHUD hud = KProgressHUD.create(getActivity());
        hud.setCancellable(false);
        hud.show();
        RestClient.get().apiLoadModelMake(RestClient.baseURL + "iphone_setpost.php?action=get_make_model").enqueue(new Callback<List<MakeModelResponse>>() {
            @Override
            public void onResponse(Call<List<MakeModelResponse>> call, Response<List<MakeModelResponse>> response) {
                hud.dismiss();
                List<MakeModelResponse> body = response.body();
                // Only the first element is used; a null or empty body leaves data null, which
                // shows the message below and skips the makes.
                MakeModelResponse data = body != null && !body.isEmpty() ? body.get(0) : null;
                // Models and makes carry separate status fields, so makes can still update when
                // the model part fails.
                if (data != null && data.status.equals("success")) {
                    MyApp.getInstance().modelArray = data.data;
                    // The field may still hold the empty list captured in onCreate, so it is
                    // pointed at the new list.
                    modelArray = MyApp.getInstance().modelArray;

                } else {
                    Toast.makeText(getActivity(), "Can not get basic car information.", Toast.LENGTH_SHORT).show();
                }
                if (data != null && data.make_status.equals("success")) {
                    MyApp.getInstance().makeArray = data.make_data;
                    makeArray = MyApp.getInstance().makeArray;
                }
            }

            @Override
            public void onFailure(Call<List<MakeModelResponse>> call, Throwable t) {
                // On failure only the progress indicator is dismissed; the lists keep whatever
                // they held and no message is shown.
                hud.dismiss();
            }
        });
    }

    /**
     * A linear scan that keeps the server's order; an id that matches no model gives an empty
     * list.
     */
    private List<MakeModelResponse.ModelData> loadModels(String makeId) {
        List<MakeModelResponse.ModelData> list = new ArrayList<>();
        for (int i = 0; i < modelArray.size(); i++) {
            if (modelArray.get(i).make_id.equals(makeId)) {
                list.add(modelArray.get(i));
            }
        }
        return list;
    }

    private static int dpToPx(int dp) {
        // The cast truncates toward zero: 55 dp at density 2.75 gives 151.25, stored as 151
        // pixels.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
