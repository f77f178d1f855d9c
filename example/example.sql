-- The table and function that Example.java uses; the README's command that starts the stand-in loads this.
CREATE TABLE IF NOT EXISTS notes (id serial PRIMARY KEY, owner text NOT NULL, title text NOT NULL);
CREATE OR REPLACE FUNCTION note_count(owner_email text) RETURNS int
  LANGUAGE sql AS 'SELECT count(*)::int FROM notes WHERE owner = owner_email';
