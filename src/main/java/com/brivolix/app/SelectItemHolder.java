/*
 * Caches a select-list row's label view in that row's tag.
 */
package com.brivolix.app;

import android.widget.TextView;

class SelectItemHolder {
    final MyApplication application;
    TextView label;
    SelectItemHolder(MyApplication application) { this.application = application; }
}
