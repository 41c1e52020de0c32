package com.lorbetra.esignapp.interfaces;

/**
 * Interface for components that handle the back press.
 */
public interface OnBackPressedListener {
    /**
     * Invoked so the component can handle the back press itself.
     */
    void onBackPressed();
}
