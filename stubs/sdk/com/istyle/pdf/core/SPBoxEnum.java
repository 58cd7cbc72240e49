// Stand-in for the iStyle PDF SDK's page box kinds.
package com.istyle.pdf.core;

public enum SPBoxEnum {
    MEDIA
}
