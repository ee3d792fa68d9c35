/*
 * Turns a Pet into title and value rows: name, type with a click listener, level when positive,
 * condition, and a note when the pet has one. setPet computes hasPet, which drives both the
 * adapter's visibility and getCount, so no rows show while there is no pet. bindItemView hides the
 * icon for rows holding noOpClickListener.
 */
package ru.dalvalio.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.dalvalio.android.model.Pet;
import ru.dalvalio.android.components.BaseItemAdapter;
import ru.dalvalio.android.components.ItemDescriptor;
import ru.dalvalio.android.ViewIdRes;
import ru.dalvalio.android.LayoutIds;
import ru.dalvalio.android.StringIds;
import ru.dalvalio.android.tools.ui.ViewBinder;

public class PetAdapter extends BaseItemAdapter {
    /**
     * One shared instance, compared by identity in bindItemView.
     */
    static final View.OnClickListener noOpClickListener = new PetNoOpClickListener();

    /**
     * False until setPet is first called, so getCount reports 0 before then.
     */
    private boolean hasPet;

    public PetAdapter(Context context) {
        super(context, LayoutIds.title_value_item);
        setTitle(StringIds.pet_title);
    }

    private PetRow createRow(int titleRes, String value) {
        return new PetRow(this, titleRes, value);
    }

    @Override
    protected final View bindItemView(int position, View view, ViewGroup parent) {
        PetRow row = (PetRow) getItem(position);
        ViewBinder.setText(view, ViewIdRes.title, row.title);
        if (row.value != null) {
            ViewBinder.setText(view, ViewIdRes.value, row.value);
        } else {
            ViewBinder.setText(view, ViewIdRes.value, row.valueResource);
        }
        bindClickListener(view, row.clickListener, new ItemDescriptor(row, getContext()));
        ViewBinder.setVisible(view, ViewIdRes.icon, row.clickListener != noOpClickListener);
        return view;
    }

    public final void setPet(Pet pet) {
        hasPet = pet != null && !Pet.EMPTY.equals(pet);
        setVisible(hasPet);

        List rows;
        if (pet != null && !Pet.EMPTY.equals(pet)) {
            PetRow nameRow = createRow(StringIds.pet_name, pet.name);
            PetRow typeRow = createRow(StringIds.pet_type, pet.type);
            typeRow.clickListener = new PetTypeClickListener(this, pet.type);
            // The list is wrapped in an ArrayList because Arrays.asList returns a fixed-size list,
            // and the add and remove calls below would throw UnsupportedOperationException on it.
            rows = new ArrayList(Arrays.asList(
                    nameRow,
                    typeRow,
                    pet.level > 0 ? createRow(StringIds.pet_level, pet.level + "") : null,
                    createRow(StringIds.pet_condition, pet.condition)
            ));

            if (pet.hasNote) {
                // The note row goes after condition.
                rows.add(createRow(StringIds.pet_note, pet.note));
            }

            // drops the level row when there is no level
            rows.remove(null);
        } else
            rows = Collections.EMPTY_LIST;

        super.updateItems(rows);
    }

    @Override
    public int getCount() {
        // Without a pet this returns 0 whatever the base list holds.
        return hasPet ? super.getCount() : 0;
    }
}
