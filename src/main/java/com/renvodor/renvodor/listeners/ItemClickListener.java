package com.renvodor.renvodor.listeners;

import android.view.View;

public interface ItemClickListener {
    void onViewClick(int pos, View view);
}
