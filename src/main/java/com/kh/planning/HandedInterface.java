/*
 * Declares building a right- or left-handed layout from a Context.
 */
package com.kh.planning;

import android.content.Context;

interface HandedInterface
{
    void initRightHandedLayout(Context ctx);
    void initLeftHandedLayout(Context ctx);
}
