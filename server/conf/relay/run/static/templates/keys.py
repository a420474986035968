# Password of keys/client.jks, rendered into run/keys.py from the downloaded pass.temp.
keypass = "{{ KEY_PASS }}"
