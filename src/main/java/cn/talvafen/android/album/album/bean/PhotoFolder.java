/*
 * Mutable serializable bean for one media folder: its name, directory path, media list and a
 * selection flag. MediaLoader.scanImages returns these keyed by string, FolderAdapter shows their
 * name and media count, and a click in the folder list flips the flag.
 */
package cn.talvafen.android.album.album.bean;

import java.io.Serializable;
import java.util.List;

public class PhotoFolder implements Serializable {
    private String name;
    private String dirPath;
    private List<Media> photoList;
    private boolean isSelected;

    public String getDirPath() {
        return dirPath;
    }

    public String getName() {
        return name;
    }

    public List<Media> getPhotoList() {
        return photoList;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhotoList(List<Media> photoList) {
        this.photoList = photoList;
    }
}
