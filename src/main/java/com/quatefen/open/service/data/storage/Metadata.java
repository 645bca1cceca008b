/*
 * Mirrors a remote file's metadata as a Parcelable, with the nested Image holding pixel
 * dimensions. setFromRemote copies fields in from FileClient.FileMetadata, toRemote copies them
 * back out, and clone makes a copy whose tags list and Image are separate objects. path is kept
 * only on this side: setFromRemoteWithPath sets it, and parceling and cloning carry it.
 * setFromRemote leaves it untouched, and toRemote does not send it. The Parcel constructor must
 * read fields in exactly the order that writeToParcel writes them.
 */
package com.quatefen.open.service.data.storage;

import android.os.Parcel;
import android.os.Parcelable;

import app.files.FileClient;
import app.util.ParcelUtils;

import java.util.ArrayList;

/**
 * Remote file metadata.
 */
public class Metadata implements Parcelable, Cloneable {
  public static final Creator<Metadata> CREATOR = new Creator<Metadata>() {
    @Override public Metadata createFromParcel(Parcel source) { return new Metadata(source); }
    @Override public Metadata[] newArray(int size) { return new Metadata[size]; }
  };

  public String id;
  public String contentType;
  public ArrayList<String> tags;
  public Long created;
  public Long lastModified;
  public Long size;
  public Image image;
  public String name;
  public String etag;
  public Boolean reduceImage;
  public String path;

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public Metadata clone() {
    Metadata copy = new Metadata();
    copy.id = this.id;
    copy.contentType = this.contentType;
    // Copies the list so that adding or removing tags on the clone leaves the original unchanged;
    // null stays null.
    copy.tags = this.tags != null ? new ArrayList<>(this.tags) : null;
    copy.created = this.created;
    copy.lastModified = this.lastModified;
    copy.size = this.size;
    // The Image is cloned as well, so that size edits on one copy do not reach the other.
    copy.image = this.image != null ? this.image.clone() : null;
    copy.name = this.name;
    copy.etag = this.etag;
    copy.reduceImage = this.reduceImage;
    copy.path = this.path;
    return copy;
  }

  public void setFromRemote(FileClient.FileMetadata fileMetadata) {
    this.id = fileMetadata.id;
    this.contentType = fileMetadata.contentType;
    // Copies the remote list so later changes to it do not reach this object.
    this.tags = fileMetadata.tags != null ? new ArrayList<>(fileMetadata.tags) : null;
    this.created = fileMetadata.created;
    this.lastModified = fileMetadata.lastModified;
    this.size = fileMetadata.size;
    // With no remote image data the local image is cleared; otherwise a new Image is filled from
    // the remote size.
    if(fileMetadata.image == null) {
      this.image = null;
    } else {
      Image image = new Image();
      image.setFromRemote(fileMetadata.image);
      this.image = image;
    }
    this.name = fileMetadata.name;
    this.etag = fileMetadata.etag;
    this.reduceImage = fileMetadata.reduceImage;
  }

  /**
   * setFromRemote never writes path, so the path assigned afterwards is the only one that counts.
   */
  public void setFromRemoteWithPath(FileClient.FileMetadata fileMetadata, String filePath) {
    setFromRemote(fileMetadata);
    this.path = filePath;
  }

  /**
   * Builds a new remote object with its own tags list and image; path has no remote counterpart
   * and is left out.
   */
  public FileClient.FileMetadata toRemote() {
    FileClient.FileMetadata r = new FileClient.FileMetadata();
    r.id = this.id;
    r.contentType = this.contentType;
    r.tags = this.tags != null ? new ArrayList<>(this.tags) : null;
    r.created = this.created;
    r.lastModified = this.lastModified;
    r.size = this.size;
    r.image = this.image != null ? this.image.toRemote() : null;
    r.name = this.name;
    r.etag = this.etag;
    r.reduceImage = this.reduceImage;
    return r;
  }

  /**
   * Order: id, contentType, tags, created, lastModified, size, image, name, etag, reduceImage,
   * path. The nullable helpers allow any field to be null.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    ParcelUtils.writeString(dest, this.id);
    ParcelUtils.writeString(dest, this.contentType);
    ParcelUtils.writeStringList(dest, this.tags);
    ParcelUtils.writeLongObject(dest, this.created);
    ParcelUtils.writeLongObject(dest, this.lastModified);
    ParcelUtils.writeLongObject(dest, this.size);
    ParcelUtils.writeParcelableDefault(dest, this.image);
    ParcelUtils.writeString(dest, this.name);
    ParcelUtils.writeString(dest, this.etag);
    ParcelUtils.writeBooleanObject(dest, this.reduceImage);
    ParcelUtils.writeString(dest, this.path);
  }

  /**
   * Must mirror the write order exactly, or every later field is read from the wrong bytes.
   */
  private Metadata(Parcel in) {
    this.id = ParcelUtils.readString(in);
    this.contentType = ParcelUtils.readString(in);
    this.tags = ParcelUtils.readStringList(in);
    this.created = ParcelUtils.readLongObject(in);
    this.lastModified = ParcelUtils.readLongObject(in);
    this.size = ParcelUtils.readLongObject(in);
    this.image = (Image) ParcelUtils.readParcelable(in, Image.class.getClassLoader());
    this.name = ParcelUtils.readString(in);
    this.etag = ParcelUtils.readString(in);
    this.reduceImage = ParcelUtils.readBooleanObject(in);
    this.path = ParcelUtils.readString(in);
  }

  public Metadata() {
  }

  // 画像固有のメタデータ
  public static class Image implements Parcelable, Cloneable {
    public static final Creator<Image> CREATOR = new Creator<Image>() {
      @Override
      public Image createFromParcel(Parcel in) {
        return new Image(in);
      }

      @Override
      public Image[] newArray(int size) {
        return new Image[size];
      }
    };

    /**
     * Primitive ints, so unlike the outer class's nullable fields these default to 0 rather than
     * null.
     */
    public int width;
    public int height;

    private Image(Parcel in) {
      // Reads use readIntOrDefault with 0 as the fallback, while writeToParcel uses
      // writeIntegerObject. The two helpers must agree on the encoding for the fields to line up.
      this.width = ParcelUtils.readIntOrDefault(in, 0);
      this.height = ParcelUtils.readIntOrDefault(in, 0);
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // The int is boxed, so the written value is never null.
      ParcelUtils.writeIntegerObject(dest, this.width);
      ParcelUtils.writeIntegerObject(dest, this.height);
    }

    @Override
    public Image clone() {
      Image copy = new Image();
      copy.width = this.width;
      copy.height = this.height;
      return copy;
    }

    public Image() {
    }

    public void setFromRemote(FileClient.ImageSize imageSize) {
      this.width = imageSize.width;
      this.height = imageSize.height;
    }

    /**
     * Returns a fresh remote object, so edits to it do not change this Image.
     */
    public FileClient.ImageSize toRemote() {
      FileClient.ImageSize r = new FileClient.ImageSize();
      r.width = this.width;
      r.height = this.height;
      return r;
    }
  }
}
