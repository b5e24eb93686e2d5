/*
 * Has the single value STREAM, so every podcast track plays from its URL.
 */
package com.pelveren.claudia;

/**
 * How the user chose to play podcast tracks; the screens know only streaming from the URL.
 */
enum PlayerType {
    STREAM
}
