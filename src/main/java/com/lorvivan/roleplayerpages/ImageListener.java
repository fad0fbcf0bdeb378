package com.lorvivan.roleplayerpages;

/**
 * A screen that lets the user pick the character's icon and background and receives the cropped
 * image bytes under "pg_icon" or "pg_background".
 */
interface ImageListener {
    void pickImage();

    void pickBackground();

    void applyImage(String key, byte[] image);
}
