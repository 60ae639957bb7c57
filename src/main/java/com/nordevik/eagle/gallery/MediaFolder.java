/*
 * Plain data holder for a folder's name, item count and three file names; the constructor starts
 * them empty or zero, never null.
 */
package com.nordevik.eagle.gallery;

public class MediaFolder {
    public String name;
    public int amount;
    public String first_file_name;
    public String second_file_name;
    public String third_file_name;
    public MediaFolder() {
        amount    = 0;
        name      = "";
        first_file_name = "";
        second_file_name = "";
        third_file_name  = "";
    }
}
