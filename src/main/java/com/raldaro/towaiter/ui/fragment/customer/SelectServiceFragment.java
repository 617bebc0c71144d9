/*
 * Lets the user tick one or more roadside services from a fixed list, then moves on to
 * LocationFragment. The choices live in MyApp.selectedServices, which is shared beyond this
 * fragment, rather than in the fragment itself. Each tap toggles a name in that collection and
 * redraws every row. Continue refuses an empty selection with a toast, and the back icon pops this
 * screen and clears the selection.
 */
package com.raldaro.towaiter.ui.fragment.customer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldaro.towaiter.MyApp;
import com.raldaro.towaiter.R;

public class SelectServiceFragment extends Fragment {

    /**
     * Sets both the row order and the exact strings stored in selectedServices; renaming an entry
     * changes what is saved and matched.
     */
    String[] services = {"Gas", "Tire Change", "Air in Tire", "Lockout", "Winch Out", "Jump start", "Tow"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_select, container, false);

        ImageView btnBack = view.findViewById(R.id.imgBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // popBackStackImmediate removes this screen at once, and the clear after it stops
                // the shared selection from carrying into a later visit.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
                MyApp.getInstance().selectedServices.clear();
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        ServiceAdapter serviceAdapter = new ServiceAdapter();
        recyclerView.setAdapter(serviceAdapter);

        Button btnContinue = view.findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At least one service must be chosen before LocationFragment is shown.
                if (MyApp.getInstance().selectedServices.size() == 0) {
                    Toast.makeText(getActivity(), "Please select the services you want.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The push goes on the back stack, so Back from LocationFragment returns here with
                // the selection intact.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame, new LocationFragment()).addToBackStack(null).commit();
            }
        });

        return view;
    }

    public class ServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
            itemViewHolder.tvName.setText(services[position]);
            // The tick is read from the shared selection on every bind, so rows show the saved
            // choice whenever the list is rebuilt.
            if (MyApp.getInstance().selectedServices.contains(services[position])) {
                itemViewHolder.img.setImageResource(R.drawable.icon_checked);
            } else {
                itemViewHolder.img.setImageResource(R.drawable.icon_unchecked);
            }
            itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles membership by name: tapping "Tow" once adds it, and tapping it again
                    // removes it.
                    if (MyApp.getInstance().selectedServices.contains(services[position])) {
                        MyApp.getInstance().selectedServices.remove(services[position]);
                    } else {
                        MyApp.getInstance().selectedServices.add(services[position]);
                    }
                    // Redraws every row, though only the tapped one changes.
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Always seven rows, one per entry in services.
            return services.length;
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView tvName;
            ImageView img;

            ItemViewHolder(View itemView) {
                super(itemView);
                tvName = itemView.findViewById(R.id.tvName);
                img = itemView.findViewById(R.id.img);
            }
        }
    }
}
