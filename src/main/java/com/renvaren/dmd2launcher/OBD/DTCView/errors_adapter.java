package com.renvaren.dmd2launcher.OBD.DTCView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renvaren.dmd2launcher.Database.DbInstance;
import com.renvaren.dmd2launcher.Database.entity.EntityObdErrors;
import com.renvaren.dmd2launcher.R;

import java.util.List;

/**
 * The legacy OBD view's trouble-code list. Each row shows a code with an "ignore" box; ticking it
 * stores the code in the ignored list, unticking removes it.
 */
public class errors_adapter extends RecyclerView.Adapter<errors_adapter.ViewHolder> {

    private final LayoutInflater inflater;
    private final List<String> codes;
    private final List<EntityObdErrors> ignored;

    public errors_adapter(Context context, List<String> codes, List<EntityObdErrors> ignored) {
        this.inflater = LayoutInflater.from(context);
        this.codes = codes;
        this.ignored = ignored;
    }

    private boolean isIgnored(String code) {
        if (ignored != null)
            for (EntityObdErrors e : ignored)
                if (e.getErrorToIgnore().equals(code))
                    return true;
        return false;
    }

    private void removeIgnored(String code) {
        if (ignored == null)
            return;
        for (int i = ignored.size() - 1; i >= 0; i--)
            if (ignored.get(i).getErrorToIgnore().equals(code))
                ignored.remove(i);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.obd_dtc_error_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String code = codes.get(position);
        holder.code.setText(code);
        holder.ignore.setOnCheckedChangeListener(null);
        holder.ignore.setChecked(isIgnored(code));
        holder.ignore.setOnCheckedChangeListener((b, checked) -> {
            if (checked) {
                EntityObdErrors entity = new EntityObdErrors(code);
                DbInstance.getInstance().getObdErrorsDb().insert(entity);
                if (ignored != null)
                    ignored.add(entity);
            } else {
                DbInstance.getInstance().getObdErrorsDb().deleteByError(code);
                removeIgnored(code);
            }
        });
    }

    @Override
    public int getItemCount() {
        return codes.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView code;
        final CheckBox ignore;

        ViewHolder(View itemView) {
            super(itemView);
            code = itemView.findViewById(R.id.dtc_error_code);
            ignore = itemView.findViewById(R.id.dtc_error_ignore);
        }
    }
}
