/*
 * Major.minor.revision version number that can be parsed from a dotted string, printed in full or
 * compact form, compared, hashed and serialized. equals, hashCode and compareTo all use the three
 * fields in the same order, so they agree with one another. Serialization writes its own stream of
 * a long followed by three ints, which readObject reads back in the same order.
 */
package com.syvatro.staug.utils;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.regex.Pattern;

public class Version implements Serializable, Comparable<Version> {
  private static final long serialVersionUID = 1L;
  /**
   * Splits on a literal dot; the backslash stops the regex from treating it as any character.
   */
  private static final Pattern _versionParsePattern = Pattern.compile("\\.");

  private int _major;
  private int _minor;
  private int _revision;

  public Version() {
    this(0, 0, 0);
  }

  public Version(int major, int minor) {
    this(major, minor, 0);
  }

  public Version(int major, int minor, int revision) {
    _major = major;
    _minor = minor;
    _revision = revision;
  }

  public int getMajor() {
    return _major;
  }

  public int getMinor() {
    return _minor;
  }

  @Override
  public boolean equals(Object obj) {
    boolean eq;
    if (obj instanceof Version) {
      Version that = (Version) obj;
      eq = that == this ||
          (_major == that._major &&
           _minor == that._minor &&
           _revision == that._revision);
    } else {
      eq = false;
    }

    return eq;
  }

  @Override
  public int hashCode() {
    int hash = 0;
    hash = (37 * hash) + _major;
    hash = (37 * hash) + _minor;
    hash = (37 * hash) + _revision;

    return hash;
  }

  @Override
  @SuppressLint("DefaultLocale")
  public String toString() {
    // Always prints three parts, so new Version(2, 1) prints 2.1.0.
    return String.format("%d.%d.%d", _major, _minor, _revision);
  }

  public String toCompactString() {
    String result = String.valueOf(_major);
    // Trailing zero parts are dropped: 2.0.0 gives 2, 2.1.0 gives 2.1, and 2.0.3 keeps the middle
    // zero.
    if (_minor != 0 || _revision != 0) {
      result += "." + _minor;

      if (_revision != 0)
        result += "." + _revision;
    }

    return result;
  }

  public static Version fromString(String versionString) {
    Version version = new Version();

    String[] pieces = _versionParsePattern.split(versionString);

    try {
      if (pieces.length > 0) {
        version._major = Integer.parseInt(pieces[0]);
        if (pieces.length > 1) {
          version._minor = Integer.parseInt(pieces[1]);
          if (pieces.length > 2) {
            version._revision = Integer.parseInt(pieces[2]);
          }
        }
      }
    } catch (NumberFormatException ex) {
      // this is just not a version
    }

    return version;
  }

  @Override
  public int compareTo(Version that) {
    // The sign of the first differing field decides, so 1.10 versus 1.9 compares minors 10 - 9 = 1
    // and 1.10 is newer, unlike a string comparison.
    return _major != that._major ? _major - that._major :
      _minor != that._minor ? _minor - that._minor :
      _revision - that._revision;
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    // readObject reads and discards this leading long, so both methods must keep the order long,
    // major, minor, revision.
    out.writeLong(serialVersionUID);
    out.writeInt(_major);
    out.writeInt(_minor);
    out.writeInt(_revision);
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.readLong(); // read the version value, unused
    _major = in.readInt();
    _minor = in.readInt();
    _revision = in.readInt();
  }
}
