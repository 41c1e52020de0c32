/*
 * Selects which device-specific drawing surface GraphometricCanvasFactory builds.
 */
package it.aruba.adt.graphometric.ui;

public enum ADTSignatureDeviceType
{
    Samsung,
    Huawei
}
