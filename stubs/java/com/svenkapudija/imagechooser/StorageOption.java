// Stand-in for ImageChooser's StorageOption (com.svenkapudija.imagechooser.StorageOption): where a
// chosen image is saved. SD_CARD_ROOT is the external storage directory.
package com.svenkapudija.imagechooser;

public enum StorageOption {
	SD_CARD_ROOT
}
