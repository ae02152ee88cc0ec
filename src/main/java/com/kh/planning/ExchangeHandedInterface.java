/*
 * Declares callbacks for switching left- and right-handed layouts and initialising layout.
 */
package com.kh.planning;

interface ExchangeHandedInterface
{
    void toLeftHanded();
    void toRightHanded();
    void initLayout();
}
