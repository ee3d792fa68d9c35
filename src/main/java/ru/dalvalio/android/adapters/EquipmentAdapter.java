/*
 * Shows an equipment list as title and value rows under the equipment title. setItems passes the
 * list's items to the base adapter, and bindItemView casts each one back to EquipmentItem to fill
 * its row and build its click description.
 */
package ru.dalvalio.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ru.dalvalio.android.model.EquipmentItem;
import ru.dalvalio.android.model.EquipmentList;
import ru.dalvalio.android.components.BaseItemAdapter;
import ru.dalvalio.android.components.ItemDescriptor;
import ru.dalvalio.android.ViewIdRes;
import ru.dalvalio.android.LayoutIds;
import ru.dalvalio.android.StringIds;
import ru.dalvalio.android.tools.ui.ViewBinder;

public class EquipmentAdapter extends BaseItemAdapter {

    public EquipmentAdapter(Context context) {
        super(context, LayoutIds.title_value_item);
        setTitle(StringIds.equipment_title);
    }

    @Override
    protected final View bindItemView(int position, View view, ViewGroup parent) {
        EquipmentItem item = (EquipmentItem) getItem(position);

        ViewBinder.setText(view, ViewIdRes.title, item.title);
        // The item object itself is the row's value and also the format argument of
        // equipment_description below.
        ViewBinder.setText(view, ViewIdRes.value, item);
        bindClickListener(view, null, new ItemDescriptor(item, getContext()).withDescription(view.getResources().getString(StringIds.equipment_description, item)));
        return view;
    }

    public final void setItems(EquipmentList equipment) {
        // Goes straight to the base updateItems.
        super.updateItems(equipment.getItems());
    }
}
