package com.pelveren.claudia;

/**
 * How the user chose to play podcast tracks: streamed from their URL, or downloaded first.
 */
enum PlayerType {
    STREAM,
    DOWNLOAD
}
