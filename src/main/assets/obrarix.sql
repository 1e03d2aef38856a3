-- Schema of obrarix.sqlite, the database DataHelper copies on first start.
-- Rebuild: sqlite3 src/main/assets/obrarix.sqlite < src/main/assets/obrarix.sql
CREATE TABLE roms (id INTEGER PRIMARY KEY AUTOINCREMENT, title_name TEXT, rom_name TEXT, file_path TEXT, image_file BLOB, favorite INTEGER, checksum TEXT);
CREATE TABLE states (id INTEGER PRIMARY KEY AUTOINCREMENT, created TEXT, name TEXT, file_path TEXT, slot INTEGER, rom_id INTEGER, autosave INTEGER);
